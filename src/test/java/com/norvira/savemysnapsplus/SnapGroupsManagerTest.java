/*
 * A Robolectric test of SnapGroupsManager on the real application context: groups come back sorted
 * by name, members of a group sorted by username whether added by model or by id, renames and
 * member deletions persist, and deleting a group also removes its members while other groups keep
 * theirs.
 */
package com.norvira.savemysnapsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SnapGroupsManagerTest {

    @Test
    public void groupsKeepTheirMembersSortedAndDeletingAGroupDropsItsMembers() {
        SnapGroupsManager manager = new SnapGroupsManager(RuntimeEnvironment.getApplication());
        manager.addGroup("work");
        manager.addGroup("family");

        // family was added second yet comes first, so getAllGroups orders by name rather than by
        // insertion.
        ArrayList<SnapGroupModel> groups = manager.getAllGroups();
        assertEquals(2, groups.size());
        SnapGroupModel family = groups.get(0);
        SnapGroupModel work = groups.get(1);
        assertEquals("family", family.getName());
        assertEquals("work", manager.getGroup(work.getId()).getName());

        manager.addUsername(family, "zoe");
        manager.addUsername(family.getId(), "anna");
        manager.addUsername(work, "bob");
        ArrayList<SnapGroupUsernameModel> members = manager.getAllUsernames(family);
        assertEquals(2, members.size());
        assertEquals("anna", members.get(0).getUsername());
        assertEquals("zoe", members.get(1).getUsername());

        manager.deleteGroupUsername(members.get(0));
        assertEquals(1, manager.getAllUsernames(family.getId()).size());

        family.setName("relatives");
        manager.editGroup(family);
        assertEquals("relatives", manager.getGroup(family.getId()).getName());

        manager.deleteGroup(family);
        assertNull(manager.getGroup(family.getId()));
        // The deleted group's id must now give an empty member list, while work keeps its member.
        assertEquals(0, manager.getAllUsernames(family.getId()).size());
        assertEquals(1, manager.getAllUsernames(work).size());
        assertEquals(1, manager.getAllGroups().size());
    }
}
