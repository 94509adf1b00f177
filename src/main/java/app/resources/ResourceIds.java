package app.resources;

public final class ResourceIds {
    public static final int[] buttonIds = { 0x7f030247 };

    public static final int[] iconIds = { 0x7f03004e, 0x7f03004f, 0x7f030050 };
}
