// Java side of the native core's CaptchaHandler interface (gomobile binding), named by Vpnr.java.
package vpnr;

public interface CaptchaHandler {
    /** Asks the app to show the captcha at redirectUrl; the answer goes to Vpnr.submitCaptchaResult. */
    public void onCaptchaRequired(String redirectUrl);
}
