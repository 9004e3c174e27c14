// Stand-in for the platform's kd.bos.entity.CloudInfo: a cloud's name.
package kd.bos.entity;

public class CloudInfo {
    private final String name;

    public CloudInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
