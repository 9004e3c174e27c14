// Stand-in for the platform's kd.bos.kdtx.sdk.session.ec.ECSession: an open eventually consistent session and its scene.
package kd.bos.kdtx.sdk.session.ec;

public class ECSession {
    private final String scenesCode;

    public ECSession(String scenesCode) {
        this.scenesCode = scenesCode;
    }

    public String getScenesCode() {
        return scenesCode;
    }
}
