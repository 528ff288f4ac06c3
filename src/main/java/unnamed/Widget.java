/*
 * Labelled rectangle owned by a script instance; setBounds shifts the point by the anchor deltas
 * for w and h and stores the four edges. equals matches on label, against another Widget's label
 * or against o itself.
 */
package unnamed;

final class Widget {

  public  int     left,  top, right, bottom;
  public  int     align, counter;
  private String  label;
  public  ScriptInstance owner;
  public  boolean visible, enabled;

  public Widget(ScriptInstance owner,String label, int px, int py, int w, int h, int align) {
    setBounds(owner, label, px, py, w, h, align);
  }

  public void setBounds(ScriptInstance owner,String label ,int px, int py, int w, int h, int align) {
    this.owner = owner;
    this.label = label;
    px += CachedImage.getDeltaX(align, w);
    py += CachedImage.getDeltaY(align, h);
    left = px; top = py; right = left + w; bottom = top + h;
    this.align = align;
  }

  public boolean equals(Object o) { return label.equals(o instanceof Widget ? ((Widget) o).label : o); }
}
