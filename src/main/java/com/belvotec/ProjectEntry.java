/*
 * Pairs a project name with an index, which starts at -1.
 */
package com.belvotec;

class ProjectEntry {
    int index = -1;
    String name;
}
