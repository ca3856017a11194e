/*
 * Keeps a doubly linked list of short-lived sprite effects headed by a kind 0 root node. Callers
 * add effects with append on the root. Each frame, update and then paint run from the root down
 * the next links, each node handling itself and then passing the call on. Kinds 1 and 2 play their
 * sprite's frames once, and kind 3 drifts upward for a set time. A node takes itself out of the
 * list when it is done. Positions are stored in thousandths of a pixel.
 */
package selrarel.oddnose;

import javax.microedition.lcdui.Graphics;

import selrarel.Sprite;

public final class EffectNode
{
    protected Sprite sprite;
    protected EffectNode next, prev;
    public int kind = 0;
    private int x, y;
    private int frame, timer, lifetime;

    // Inserts a new node directly after this one
    public final void append(int _kind, Sprite _sprite, int _x, int _y, int _lifetime)
    {
        EffectNode node = new EffectNode();
        node.kind = _kind;
        node.sprite = _sprite;
        node.x = _x;
        node.y = _y;
        node.lifetime = _lifetime;
        // The new node goes in right after this node, so appends made on the root put the newest
        // effect first.
        node.prev = this;
        if (next != null)
        {
            next.prev = node;
            node.next = next;
        }
        next = node;
    }

    public final void update (int delta)
    {
        switch (kind)
        {
            case 1:
            case 2:
                timer += delta;
                // Only one frame is advanced per call, however large delta is.
                if (timer >= 100)
                {
                    frame++;
                    if (frame > sprite.frameCount - 1)
                        unlink();
                }
                // Keeps the overflow, for example timer 130 becomes 30.
                timer %= 100;
                break;

            case 3:
                // Moves the effect upward, since y is in thousandths. With delta 50, y drops by
                // 1000, which is one pixel.
                y-=delta*20;
                timer+=delta;
                if (timer > lifetime)
                    unlink();
                break;
        }

        // An unlinked node still holds its next link, so the rest of the list is still updated
        // this pass.
        if (next != null)
            next.update(delta);
    }

    public final void paint (Graphics g, int camx, int camy)
    {
        // The root node (kind 0) is never drawn
        if (kind != 0)
        {
            int drawX = 0;
            int drawY = 0;
            switch (kind)
            {
                case 1:
                case 3:
                    // Centres the sprite on its point. For example, x 52000, camx 10 and width 16
                    // give 52 - 10 - 8 = 34.
                    drawX = x/1000 - camx - sprite.width/2;
                    drawY = y/1000 - camy - sprite.height/2;
                    break;

                case 2:
                    drawX = x/1000 - camx;
                    drawY = y/1000 - camy;
                    break;
            }
            sprite.drawFrame(g, drawX, drawY, frame, false);
        }

        if (next != null)
            next.paint(g, camx, camy);
    }

    // Will remove this node, but keep the rest of the list linked.
    private void unlink()
    {
        if (kind == 0)
            return; // We don't want to remove the list's root-node.

        // Only the root has no prev, so any other node can be unlinked this way.
        prev.next = next;
        if (next != null)
            next.prev = prev;
    }
}
