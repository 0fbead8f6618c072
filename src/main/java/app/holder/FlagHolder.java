/*
 * Node that holds one boolean flag, set only through the constructor.
 */
package app.holder;

import node.Node;

public class FlagHolder implements Node {
    boolean flag;

    public FlagHolder(boolean flag) {
        this.flag = flag;
    }
}
