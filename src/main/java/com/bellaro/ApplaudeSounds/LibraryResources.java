package com.bellaro.ApplaudeSounds;

/** Attribute sets of the library views, indexed as the views read them. */
final class LibraryResources {

    private LibraryResources() {
    }

    static final class styleable {
        /** 0 adjust flags (1 width, 2 height), 1 height ratio, 2 ancestor id, 3 width ratio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private styleable() {
        }
    }
}
