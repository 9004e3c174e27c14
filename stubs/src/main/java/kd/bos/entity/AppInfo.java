// Stand-in for the platform's kd.bos.entity.AppInfo: an application's id, name and cloud.
package kd.bos.entity;

public class AppInfo {
    private final String id;
    private final String name;
    private final String cloudNum;

    public AppInfo(String id, String name, String cloudNum) {
        this.id = id;
        this.name = name;
        this.cloudNum = cloudNum;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCloudNum() {
        return cloudNum;
    }
}
