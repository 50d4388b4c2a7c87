package com.dalsano.server;

import com.britevio.shared.Assignment;

import java.util.List;

public class AssignmentsB2B {

    /**
     * Null until setAssignments is called; the getter returns the stored list itself.
     */
    private List<Assignment> assignments;

    public List<Assignment> getAssignments() {
        return assignments;
    }

    public void setAssignments(List<Assignment> assignments) {
        this.assignments = assignments;
    }
}
