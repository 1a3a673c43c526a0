package im.sum.viewer.list_adapters;

/**
 * Be communicate with adapters.
 */

public interface IRecyclerListener {
}
