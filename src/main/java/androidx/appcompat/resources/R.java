package androidx.appcompat.resources;

public final class R {
    public static final class drawable {
        /**
         * Must equal this drawable's ID in the app's compiled resource table.
         */
        public static final int abc_vector_test = 2131165264;
    }
}
