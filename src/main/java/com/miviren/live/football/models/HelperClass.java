/*
 * An immutable bundle of display values (name, image, thumbnail, formatted time and a regular
 * flag) that UID subclasses hold through setHelperClass.
 */
package com.miviren.live.football.models;

public class HelperClass {

    private final String name, image, thumbnail, formattedTime;
    /**
     * This is a boxed Boolean, so getRegular can return null, and unboxing that into a boolean
     * throws NullPointerException.
     */
    private final Boolean isRegular;

    public HelperClass(String name, String image, String thumbnail, String formattedTime, Boolean isRegular) {
        this.name = name;
        this.image = image;
        this.thumbnail = thumbnail;
        this.formattedTime = formattedTime;
        this.isRegular = isRegular;
    }

    public String getFormattedTime() {
        return formattedTime;
    }

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public Boolean getRegular() {
        return isRegular;
    }

    public String getThumbnail() {
        return thumbnail;
    }
}
