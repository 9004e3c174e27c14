// Stand-in for the platform's kd.bos.dataentity.resource.ResManager: returns the given text (one language here), with its arguments filled in.
package kd.bos.dataentity.resource;

public class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args); // the text with its arguments filled in
    }
}
