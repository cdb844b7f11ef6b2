/*
 * Mutable bean carrying a signature's visibility flag and its name, reason and location texts as
 * one unit.
 */
package net.belrerix.entity;

/**
 * 印章属性：是否可见、签名人名字、原因、地点
 */
public class SignProperty {

    /**
     * Signatures are visible unless this is switched off; the three text fields start null.
     */
    private boolean visualSignEnabled = true;
    private String name;
    private String reason;
    private String location;

    public boolean isVisualSignEnabled() {
        return visualSignEnabled;
    }

    public void setVisualSignEnabled(boolean visualSignEnabled) {
        this.visualSignEnabled = visualSignEnabled;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
