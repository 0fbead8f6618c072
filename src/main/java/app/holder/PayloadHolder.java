/*
 * Node that exposes a byte-array payload and one child Node through read-only getters.
 */
package app.holder;

import node.Node;

public class PayloadHolder implements Node {
    private byte[] data;
    private Node child;

    public byte[] getData() {
        return data;
    }


    public Node getChild() {
        return child;
    }

}
