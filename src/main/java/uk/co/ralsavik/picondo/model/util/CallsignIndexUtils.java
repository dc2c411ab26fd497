package uk.co.ralsavik.picondo.model.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * In-memory trie for fast callsign prefix search.
 * Loaded from the bundled master.scp resource on construction.
 * Uses int[][] node storage for fast traversal with minimal allocation.
 */
public class CallsignIndexUtils {

    private static final int ALPHABET = 36; // A-Z, 0-9

    // Flat array-based trie: children[nodeIndex][charIndex] = childNodeIndex (-1 = absent)
    private final int[][] children;
    private final boolean[] terminal;
    private final String[] stored; // non-null only where terminal == true
    private int nodeCount = 1;     // root is node 0

    public CallsignIndexUtils() throws IOException {
        try (final InputStream is = CallsignIndexUtils.class.getResourceAsStream("/data/master.scp")) {
            if (is == null)
                throw new IOException("Resource not found: /data/master.scp");

            final List<String> lines = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))
                    .lines().toList();

            // Pre-allocate for worst case: sum of all callsign lengths + 1 for root
            final int maxNodes = lines.stream().mapToInt(String::length).sum() + 1;
            // Each inserted character adds at most one node, so the total line length plus the
            // root bounds the node count. For example, "VK2ABC" and "VE3X" give 6 + 4 + 1 = 11.
            children = new int[maxNodes][ALPHABET];
            terminal = new boolean[maxNodes];
            stored = new String[maxNodes];
            // -1 marks an absent child. Without this fill, the default 0 would point every edge
            // back at the root.
            for (final int[] row : children) Arrays.fill(row, -1);

            for (final String line : lines) {
                String cs = line.strip().toUpperCase();
                if (!cs.isEmpty())
                    insert(cs);
            }
        }
    }

    private void insert(final String callsign) {
        int node = 0;
        for (int i = 0; i < callsign.length(); i++) {
            int c = charIndex(callsign.charAt(i));
            // A callsign containing any character outside A-Z and 0-9 is not stored. Nodes already
            // created for its prefix remain, but are not terminal.
            if (c < 0) return; // skip illegal chars
            if (children[node][c] == -1)
                children[node][c] = nodeCount++;
            node = children[node][c];
        }
        terminal[node] = true;
        stored[node] = callsign;
    }

    /**
     * Returns all callsigns that begin with {@code prefix} (case-insensitive).
     */
    public List<String> startsWith(final String prefix) {
        // An empty prefix returns every callsign, and any character outside A-Z and 0-9 returns an
        // empty list.
        final String upper = prefix.toUpperCase();
        int node = 0;
        for (int i = 0; i < upper.length(); i++) {
            int c = charIndex(upper.charAt(i));
            if (c < 0 || children[node][c] == -1)
                return List.of();
            node = children[node][c];
        }
        // Results come depth first: a callsign before its extensions, and letters before digits.
        final List<String> results = new ArrayList<>();
        collect(node, results);
        return results;
    }

    private void collect(final int node, final List<String> results) {
        if (terminal[node])
            results.add(stored[node]);
        for (int c = 0; c < ALPHABET; c++) {
            int child = children[node][c];
            if (child != -1)
                collect(child, results);
        }
    }

    private static int charIndex(char ch) {
        if (ch >= 'A' && ch <= 'Z') return ch - 'A';
        if (ch >= '0' && ch <= '9') return 26 + (ch - '0');
        return -1;
    }
}
