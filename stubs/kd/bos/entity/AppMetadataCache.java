// Stand-in for the host platform's application metadata: an application's id.
package kd.bos.entity;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber.toUpperCase() + "APP");
    }
}
