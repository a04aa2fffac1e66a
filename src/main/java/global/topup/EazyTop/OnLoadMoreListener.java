/*
 * After appending the page, the implementer calls the adapter's setLoaded() to allow the next one.
 */
package global.topup.EazyTop;

// called by a paging adapter when the list is scrolled near its end
public interface OnLoadMoreListener {
    void onLoadMore();
}
