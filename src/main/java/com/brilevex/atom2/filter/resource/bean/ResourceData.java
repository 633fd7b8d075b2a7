package com.brilevex.atom2.filter.resource.bean;

/**
 * One sticker or makeup pack: its zip in the assets and the folder it was unpacked into.
 */
public class ResourceData {
    public String name;
    public String zipPath;
    public String unzipFolder;

    public ResourceData(String name, String zipPath, String unzipFolder) {
        this.name = name;
        this.zipPath = zipPath;
        this.unzipFolder = unzipFolder;
    }

    @Override
    public String toString() {
        return "ResourceData{name='" + name + "', zipPath='" + zipPath + "', unzipFolder='" + unzipFolder + "'}";
    }
}
