/*
 * Holds one violation row: the first nine CSV columns from the constructor, log and output file
 * paths filled in later, and restOfLine, which starts empty and gathers columns 18 onward, each
 * prefixed with a comma.
 */
package com.company;

class LineObject {
    String order;
    String apk;
    String generating_script1;
    String generating_script2;
    String t1;
    String t2;
    String s1;
    String s2;
    String lf1;
    String lf2;
    String outputf1;
    String outputf2;
    String timesAppeared;
    String restOfLine;

    public LineObject (String order, String apk, String g1, String g2, String t1, String t2, String s1, String s2, String timesAppeared) {
        this.order = order;
        this.apk = apk;
        this.generating_script1 = g1;
        this.generating_script2 = g2;
        this.t1 = t1;
        this.t2 = t2;
        this.s1 = s1;
        this.s2 = s2;
        this.timesAppeared = timesAppeared;
        this.restOfLine = "";
    }
}
