package com.gardara.reader;

/** 本地配置。 */
public final class Config {

    private Config() {}

    /**
     * 本地广告位 ID 是否都已填真实值（非 TODO 占位）。AdConfig 只在没有服务器配置时问这里，
     * 那时它的 ID 取值只来自本地占位。
     */
    public static boolean adsConfigured() {
        return AdConfig.configured();
    }

    /** 网站地址（广告配置、相对的 APK 链接）；系统属性 reader.web 可指向别处。 */
    static String webBase() {
        return System.getProperty("reader.web", "https://reader.example");
    }
}
