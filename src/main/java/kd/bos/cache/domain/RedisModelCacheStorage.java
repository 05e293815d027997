/*
 * Carries out each page-model store call with the shared Redis client. Plain values use SETEX and
 * GET, and whole-list reads and appends use LRANGE and RPUSH. Positional inserts, removals and
 * resets go through eval, with the prefixed key as the only KEYS entry and the index or time to
 * live as the first argument. Appends, inserts and removals return early on empty input, so no
 * command is sent.
 */
package kd.bos.cache.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.cache.Redis;

/**
 * A page-model store over the Redis server: its keys are the callers' keys behind the store's own
 * prefix, so two stores never share a key. Positional list edits run as Lua scripts, each one
 * atomic on the server.
 */
class RedisModelCacheStorage implements ModelCacheStorage {
    /**
     * KEYS[1] list, ARGV[1] index, ARGV[2..] values: each value goes in at the index in turn, so
     * the block lands last value first.
     */
    private static final String INSERT = "local k, i = KEYS[1], tonumber(ARGV[1])\n"
            + "if i == 0 then for j = 2, #ARGV do redis.call('LPUSH', k, ARGV[j]) end return 0 end\n"
            + "local tail = redis.call('LRANGE', k, i, -1)\n"
            + "redis.call('LTRIM', k, 0, i - 1)\n"
            + "for j = #ARGV, 2, -1 do redis.call('RPUSH', k, ARGV[j]) end\n"
            + "for j = 1, #tail do redis.call('RPUSH', k, tail[j]) end\n"
            + "return 0";

    /**
     * KEYS[1] list, ARGV[1] start, ARGV[2] count.
     */
    private static final String REMOVE = "local k, s, n = KEYS[1], tonumber(ARGV[1]), tonumber(ARGV[2])\n"
            + "if s == 0 then redis.call('LTRIM', k, n, -1) return 0 end\n"
            + "local tail = redis.call('LRANGE', k, s + n, -1)\n"
            + "redis.call('LTRIM', k, 0, s - 1)\n"
            + "for j = 1, #tail do redis.call('RPUSH', k, tail[j]) end\n"
            + "return 0";

    /**
     * KEYS[1] list, ARGV[1] time to live, ARGV[2..] the new values.
     */
    private static final String RESET = "local k = KEYS[1]\n"
            + "redis.call('DEL', k)\n"
            + "if #ARGV > 1 then\n"
            + "  for j = 2, #ARGV do redis.call('RPUSH', k, ARGV[j]) end\n"
            + "  redis.call('EXPIRE', k, ARGV[1])\n"
            + "end\n"
            + "return 0";

    private final String prefix;

    RedisModelCacheStorage(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public String get(String key) {
        return Redis.getClient().get(prefix + key);
    }

    @Override
    public void put(String key, String value, int timeout) {
        Redis.getClient().setex(prefix + key, timeout, value);
    }

    @Override
    public String getListObject(String key, int index) {
        // LINDEX gives null for an index past the end.
        return Redis.getClient().lindex(prefix + key, index);
    }

    @Override
    public String[] getList(String key) {
        return Redis.getClient().lrange(prefix + key, 0, -1).toArray(new String[0]);
    }

    @Override
    public String[] getList(String key, int start, int count) {
        // A count of 0 at start 0 would ask LRANGE for 0..-1, which is the whole list, so an empty
        // array is returned instead.
        if (count <= 0) {
            return new String[0];
        }
        // The end index is inclusive and computed as a long: start 2, count 3 reads indexes 2 to
        // 4.
        return Redis.getClient().lrange(prefix + key, start, start + count - 1L).toArray(new String[0]);
    }

    @Override
    public void addList(String key, String[] values, int timeout) {
        if (values.length > 0) {
            // The time to live is set after the push, so it also covers elements already under the
            // key.
            addList(key, values);
            expireAfter(key, timeout);
        }
    }

    @Override
    public void addList(String key, String[] values) {
        if (values.length > 0) {
            Redis.getClient().rpush(prefix + key, values);
        }
    }

    @Override
    public void insertList(String key, int index, String[] values) {
        if (values.length > 0) {
            // INSERT saves the tail from index on, trims the list to before index, pushes the
            // values last to first and then the tail: {p, q, r} at 2 into {x, y, z} gives {x, y,
            // r, q, p, z}.
            eval(INSERT, key, String.valueOf(index), values);
        }
    }

    @Override
    public int getListLength(String key) {
        return (int) Redis.getClient().llen(prefix + key);
    }

    @Override
    public void removeListObject(String key, int index) {
        removeListObjects(key, index, 1);
    }

    @Override
    public void removeListObjects(String key, int start, int count) {
        if (count > 0) {
            // REMOVE keeps the elements before start and from start + count on: start 1, count 2
            // on {a, b, c, d} leaves {a, d}. At start 0 it is a single LTRIM.
            eval(REMOVE, key, String.valueOf(start), new String[] { String.valueOf(count) });
        }
    }

    @Override
    public void setListObject(String key, int index, String value) {
        // LSET fails on the server for an index outside the list; it does not grow the list.
        Redis.getClient().lset(prefix + key, index, value);
    }

    @Override
    public void resetList(String key, String[] values, int timeout) {
        // Empty values are not skipped: with none, the script only deletes the key and sets no
        // time to live.
        eval(RESET, key, String.valueOf(timeout), values);
    }

    @Override
    public void expireAfter(String key, int timeout) {
        Redis.getClient().expire(prefix + key, timeout);
    }

    @Override
    public void remove(String[] keys) {
        if (keys.length > 0) {
            String[] prefixed = new String[keys.length];
            for (int i = 0; i < keys.length; i++) {
                prefixed[i] = prefix + keys[i];
            }
            Redis.getClient().del(prefixed);
        }
    }

    private void eval(String script, String key, String firstArg, String[] moreArgs) {
        List<String> args = new ArrayList<>(moreArgs.length + 1);
        args.add(firstArg);
        args.addAll(Arrays.asList(moreArgs));
        // The key gets the same prefix as in the direct commands, so scripts and plain calls
        // address one list.
        Redis.getClient().eval(script, Collections.singletonList(prefix + key), args);
    }
}
