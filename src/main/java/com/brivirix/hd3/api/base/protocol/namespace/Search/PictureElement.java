package com.brivirix.hd3.api.base.protocol.namespace.Search;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

/**
 * The option of a GAL search that asks for the contacts' photos, within a size per photo and a
 * number of photos.
 */
public class PictureElement extends TopLevelElement {

    public final MaxSizeElement mMaxSize;
    public final MaxPicturesElement mMaxPictures;

    private PictureElement(MaxSizeElement maxSize, MaxPicturesElement maxPictures) {
        super("Search:", "Picture");
        mMaxSize = maxSize;
        mMaxPictures = maxPictures;
    }

    /**
     * @param maxSize     the largest photo in bytes
     * @param maxPictures the most photos in the reply
     */
    public static PictureElement createInstance(int maxSize, int maxPictures) {
        // Both limits are required together and sent as given; neither is checked for zero or
        // negative values here.
        return new PictureElement(new MaxSizeElement(maxSize), new MaxPicturesElement(maxPictures));
    }

    @Override
    protected Object[] children() {
        // The size comes before the count among the children.
        return new Object[]{mMaxSize, mMaxPictures};
    }
}
