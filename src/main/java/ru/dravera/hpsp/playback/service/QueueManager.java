/*
 * Keeps the playback list, the current position in it, and a single listener that hears of
 * changes. setQueue replaces the list only when its sequence of media ids differs, rebuilds the
 * lookups from media id and queue id to position, reports the new list, then selects index 0.
 * Every move of the current position goes through setCurrentIndex, which rejects out-of-range
 * indices and reports the new item only on success. skip moves relative to the current index and
 * wraps at both ends.
 */
package ru.dravera.hpsp.playback.service;

import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class QueueManager {
  public static final int INVALID_INDEX = -1;
  public static final String UNTITLED_QUEUE = "Untitled";

  private List<MediaSessionCompat.QueueItem> queue;

  private int currentIndex;
  /**
   * Rebuilt by each accepted setQueue and left as is by clearQueue; with no queue every looked-up
   * index is then rejected by setCurrentIndex.
   */
  private Map<String, Integer> mediaIdIndexMap = new LinkedHashMap<>();
  private Map<Long, Integer> queueIdIndexMap = new LinkedHashMap<>();
  /**
   * Holds at most one listener; while it is null no change is reported.
   */
  private final AtomicReference<OnQueueChangeListener> onQueueChangeListener = new AtomicReference<>(null);

  private static Map<String, Integer> mapMediaIdToIndex(List<MediaSessionCompat.QueueItem> queue) {
    Map<String, Integer> mediaIdIndexMap = new LinkedHashMap<>(queue.size());
    int index = 0;
    for (MediaSessionCompat.QueueItem item : queue) {
      String mediaId = item.getDescription().getMediaId();
      // put overwrites, so a repeated id keeps its last position: ids a, b, a give a at 2.
      mediaIdIndexMap.put(mediaId, index++);
    }
    return mediaIdIndexMap;
  }

  private static Map<Long, Integer> mapQueueIdToIndex(List<MediaSessionCompat.QueueItem> queue) {
    Map<Long, Integer> queueIdIndexMap = new LinkedHashMap<>(queue.size());
    int index = 0;
    for (MediaSessionCompat.QueueItem item : queue) {
      long queueId = item.getQueueId();
      queueIdIndexMap.put(queueId, index++);
    }
    return queueIdIndexMap;
  }

  public void clearQueue() {
    queue = null;
    // With the queue null this index is rejected, so currentIndex keeps its old value and no
    // listener is called, yet getCurrentItem returns null.
    setCurrentIndex(0);
  }

  public void setQueue(List<MediaSessionCompat.QueueItem> queue) {
    setQueue(UNTITLED_QUEUE, queue);
  }

  public void setQueue(String title, List<MediaSessionCompat.QueueItem> queue) {
    if (queue == null || queue.isEmpty()) {
      // Rejecting empty lists means a non-null queue always has at least one item.
      throw new IllegalArgumentException();
    }

    // Equality goes only by media id in order, so a list with the same ids keeps the current
    // index, the old maps and the old queue ids, and no listener is called.
    if (this.queue != null && isQueueEqual(queue)) {
      return;
    }

    this.queue = queue;
    this.mediaIdIndexMap = mapMediaIdToIndex(queue);
    this.queueIdIndexMap = mapQueueIdToIndex(queue);

    OnQueueChangeListener listener = getOnQueueChangeListener();
    if (listener != null) {
      listener.onQueueChanged(title, queue);
    }

    // Listeners hear onQueueChanged before onCurrentItemChanged for the first item.
    setCurrentIndex(0);
  }

  private boolean isQueueEqual(List<MediaSessionCompat.QueueItem> newQueue) {
    if (queue.size() !=  newQueue.size()) {
      return false;
    }

    for (int i = 0; i < queue.size(); i++) {
      MediaSessionCompat.QueueItem oldItem = queue.get(i);
      MediaSessionCompat.QueueItem newItem = newQueue.get(i);
      String oldMediaId = oldItem.getDescription().getMediaId();
      String newMediaId = newItem.getDescription().getMediaId();

      // TextUtils.equals treats two null ids as equal.
      if (! TextUtils.equals(oldMediaId, newMediaId)) {
        return false;
      }
    }
    return true;
  }

  private OnQueueChangeListener getOnQueueChangeListener() {
    return onQueueChangeListener.get();
  }

  public void setOnQueueChangeListener(OnQueueChangeListener onQueueChangeListener) {
    this.onQueueChangeListener.set(onQueueChangeListener);
  }

  public boolean setCurrentQueueId(long queueId) {
    Integer index = queueIdIndexMap.get(queueId);
    // An unknown id returns false and leaves the current position unchanged.
    return index != null && setCurrentIndex(index);
  }

  public boolean setCurrentMediaId(String mediaId) {
    Integer index = mediaIdIndexMap.get(mediaId);
    return index != null && setCurrentIndex(index);
  }

  public boolean setCurrentIndex(int index) {
    if (QueueHelper.isIndexValid(queue, index)) {
      currentIndex = index;
      OnQueueChangeListener listener = getOnQueueChangeListener();
      if (listener != null) {
        listener.onCurrentItemChanged(currentIndex, queue.get(currentIndex));
      }
      return true;
    }
    return false;
  }

  public MediaSessionCompat.QueueItem getCurrentItem() {
    return QueueHelper.isIndexValid(queue, currentIndex) ? queue.get(currentIndex) : null;
  }

  public boolean hasNext() {
    // False on the last item and whenever no queue is set.
    return QueueHelper.isIndexValid(queue, currentIndex + 1);
  }

  public int skip(int step) {
    if (queue == null) {
      return INVALID_INDEX;
    }
    // The queue is non-empty here, so the modulo never divides by zero.
    int index = currentIndex + step;
    if (index < 0) {
      // Java % keeps the sign, so a negative offset is added to size. With size 5, current 1 and
      // step -3: index -2 becomes 5 + (-2) = 3; the last % takes an exact multiple such as -5 to 0.
      index = (queue.size() + index % queue.size()) % queue.size(); // -1 will be size - 1 ...
    } else {
      // With size 5, current 4 and step 1, index 5 wraps to 0.
      index = index % queue.size();
    }

    return setCurrentIndex(index) ? index : INVALID_INDEX;
  }

  public int getQueueSize() {
    return queue == null ? 0 : queue.size();
  }


  public interface OnQueueChangeListener {
    void onCurrentItemChanged(int index, MediaSessionCompat.QueueItem currentItem);

    void onQueueChanged(String title, List<MediaSessionCompat.QueueItem> queue);
  }

  private static class QueueHelper {
    static boolean isIndexValid(List<MediaSessionCompat.QueueItem> queue, int index) {
      return queue != null && index >= 0 && index < queue.size();
    }
  }

}
