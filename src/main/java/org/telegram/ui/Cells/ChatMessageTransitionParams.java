package org.telegram.ui.Cells;

/** How far a cell's bubble is moved while its new bounds animate in. */
public class ChatMessageTransitionParams {
    public boolean animateBackgroundBoundsInner;
    public float deltaTop;
    public float deltaBottom;
}
