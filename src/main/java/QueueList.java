import java.util.Vector;

/**
 * The running production queues of the campaign, one EffectGroup per element.
 */
public final class QueueList extends Vector {
}
