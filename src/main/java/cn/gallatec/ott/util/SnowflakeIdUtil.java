/*
 * Generates 64-bit ids from the milliseconds since EPOCH, a worker id and a per-millisecond
 * sequence. All ids come from one shared instance whose synchronized nextId keeps them increasing.
 */
package cn.gallatec.ott.util;

/**
 * 雪花算法 id: 41 位毫秒时间戳, 10 位机器号, 12 位序列
 */
public class SnowflakeIdUtil {

    private static final long EPOCH = 1577836800000L;

    private static final SnowflakeIdUtil INSTANCE = new SnowflakeIdUtil(0L);

    private final long workerId;

    private long lastTimestamp = -1L;

    private long sequence = 0L;

    private SnowflakeIdUtil(long workerId) {
        // Masked to 10 bits (0 to 1023); the single instance uses worker 0.
        this.workerId = workerId & 0x3FF;
    }

    public static SnowflakeIdUtil getSnowflakeIdUtil() {
        return INSTANCE;
    }

    public synchronized long nextId() {
        long timestamp = System.currentTimeMillis();
        // If the clock moves back, the last timestamp is reused, so ids keep increasing instead of
        // repeating earlier values.
        if (timestamp < lastTimestamp) {
            timestamp = lastTimestamp;
        }
        if (timestamp == lastTimestamp) {
            sequence = (sequence + 1) & 0xFFF;
            // The sequence wrapped past 4095 within this millisecond, so the loop spins until the
            // clock passes lastTimestamp and the id takes sequence 0 in the new millisecond.
            if (sequence == 0) {
                while (timestamp <= lastTimestamp) {
                    timestamp = System.currentTimeMillis();
                }
            }
        } else {
            sequence = 0L;
        }
        lastTimestamp = timestamp;
        // A shift of 22 leaves room for 10 worker bits and 12 sequence bits. Offset 5, worker 0
        // and sequence 3 give (5<<22)|3 = 20971523.
        return ((timestamp - EPOCH) << 22) | (workerId << 12) | sequence;
    }
}
