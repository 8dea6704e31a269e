package com.amazon.ags.lib;

public final class R {
  public static final class drawable {
    public static final int rounded_corners=0x7f020045;
  }
  public static final class id {
    public static final int modal_overlay_container=0x7f09002c;
  }
  public static final class layout {
    public static final int modal_overlay_container=0x7f03000e;
  }
  public static final class raw {
    public static final int amazon_gc_prototype=0x7f040000;
  }
  public static final class style {
    public static final int GCAlert=0x7f070002;
    public static final int GCOverlay=0x7f070003;
  }
}
