package node;

/** Marks the holders that can be chained as a payload's child. */
public interface Node {
}
