/*
 * A playlist holds a name, a random UUID string id, and track indices in the order they were
 * added. The list keeps that order and the set answers membership and duplicate checks, so
 * addTrack skips indices already present. The mutators change both collections together; when the
 * set is absent they fall back to scanning the list, and when both are absent adds and removes do
 * nothing.
 */
package me.wd40.playlist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Playlist {
    private final String id;
    private String name;
    // Either collection may be null when an instance is read back from JSON without it
    private final List<Integer> trackIndices;
    /**
     * Mirrors trackIndices for constant-time lookups; both must hold the same values, so change
     * them only through addTrack and removeTrack.
     */
    private final Set<Integer> trackIndicesSet;
    
    public Playlist(String name) {
        this.id = UUID.randomUUID().toString();
        this.name = name;
        this.trackIndices = new ArrayList<>();
        this.trackIndicesSet = new HashSet<>();
    }
    
    public Playlist(String id, String name, List<Integer> trackIndices) {
        this.id = id;
        this.name = name;
        // Duplicates in the given list stay in trackIndices but collapse to one entry in the set.
        this.trackIndices = new ArrayList<>(trackIndices);
        this.trackIndicesSet = new HashSet<>(trackIndices);
    }
    
    public String getId() {
        return id;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public List<Integer> getTrackIndices() {
        if (trackIndices == null) {
            return Collections.emptyList();
        }
        // Read-only view over the live list, so callers see later changes but cannot modify it.
        return Collections.unmodifiableList(trackIndices);
    }
    
    public void addTrack(int trackIndex) {
        if (trackIndicesSet == null) {
            if (trackIndices == null) {
                return;
            }
            if (!trackIndices.contains(trackIndex)) {
                trackIndices.add(trackIndex);
            }
            return;
        }
        // Set.add returns false for an index already present, so adding 7 twice leaves the list as
        // [7].
        if (trackIndicesSet.add(trackIndex)) {
            trackIndices.add(trackIndex);
        }
    }
    
    public void removeTrack(int trackIndex) {
        if (trackIndicesSet == null) {
            if (trackIndices != null) {
                // Integer.valueOf selects List.remove(Object); remove(int) would remove by
                // position instead.
                trackIndices.remove(Integer.valueOf(trackIndex));
            }
            return;
        }
        if (trackIndicesSet.remove(trackIndex)) {
            // Removing track 2 from [5, 2] gives [5]; with remove(int) it would throw an index
            // error, since the list has no position 2.
            trackIndices.remove(Integer.valueOf(trackIndex));
        }
    }
    
    public boolean containsTrack(int trackIndex) {
        if (trackIndicesSet == null) {
            return trackIndices != null && trackIndices.contains(trackIndex);
        }
        return trackIndicesSet.contains(trackIndex);
    }
    
    public int getTrackCount() {
        return trackIndices != null ? trackIndices.size() : 0;
    }
}
