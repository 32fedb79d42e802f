/*
 * Immutable pair of a size value and a display name, both set once in the constructor and only
 * read afterwards.
 */
package com.melmeno.scannerpro.idphoto.model;

/**
 * 证件照尺寸：宽高比和名称
 */
public class IDPhotoSizeBean {

    private float size;
    private String name;

    public IDPhotoSizeBean(float size, String name) {
        this.size = size;
        this.name = name;
    }

    public float getSize() {
        return size;
    }

    public String getName() {
        return name;
    }
}
