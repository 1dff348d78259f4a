/*
 * An ArrayList of VSearchDocument that also carries numFound, start and maxScore, which describe
 * the whole result rather than only the documents the list holds.
 */
package com.taobao.vsearch.common;

import java.util.ArrayList;

/**
 * One page of returned documents, with the total match count, the page offset and the best score.
 */
public class VSearchDocumentList extends ArrayList<VSearchDocument> {

    private static final long serialVersionUID = 1L;

    /**
     * numFound and start stay 0 until set, as in a list built empty before decoding fills it.
     */
    private long numFound = 0;
    private long start = 0;
    /**
     * null means no score came back; toString then leaves maxScore out.
     */
    private Float maxScore = null;

    public long getNumFound() {
        return numFound;
    }

    public void setNumFound(long numFound) {
        this.numFound = numFound;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public Float getMaxScore() {
        return maxScore;
    }

    public void setMaxScore(Float maxScore) {
        this.maxScore = maxScore;
    }

    @Override
    public String toString() {
        return "{numFound=" + numFound + ",start=" + start + (maxScore == null ? "" : ",maxScore=" + maxScore)
                + ",docs=" + super.toString() + "}";
    }
}
