package com.samsung.spensdk.applistener;

// Stand-in for the S Pen SDK's HistoryUpdateListener: told whether undo/redo are possible after each change.
public interface HistoryUpdateListener {
    void onHistoryChanged(boolean undoable, boolean redoable);
}
