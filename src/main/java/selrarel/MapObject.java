/*
 * Holds one placed map entity: position in thousandths of a pixel, layer, sprite, visibility and
 * up to eight optional int rows of animation data; appendProperty grows a row by copying it into
 * an array one longer.
 */
package selrarel;

public final class MapObject {
	public int type;
	public Sprite sprite;
	public int layer;

	public boolean hidden = false;
	public int posX;
	public int posY;

    public int[][] animationData = new int[8][];

	public MapObject() {
        this.animationData[0] = new int[5];
        this.animationData[1] = new int[7];
	}

    public final void appendProperty(int actionId, int value) {
        int[] temp = new int[this.animationData[actionId].length + 1];
        for (int i = 0; i < this.animationData[actionId].length; i++) {
            temp[i] = this.animationData[actionId][i];
        }
        temp[this.animationData[actionId].length] = value;
        this.animationData[actionId] = temp;
    }
}
