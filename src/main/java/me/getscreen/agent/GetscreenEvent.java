package me.getscreen.agent;

/**
 * One change the engine reports; TaskRunnable case 3 reads the type numbers (GetscreenJNI lists them).
 */
public final class GetscreenEvent {
    public final int type;
    public final int value;

    public GetscreenEvent(int type, int value) {
        this.type = type;
        this.value = value;
    }
}
