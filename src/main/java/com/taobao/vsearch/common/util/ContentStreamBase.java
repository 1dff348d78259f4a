/*
 * Supplies plain fields and setters for the name, source, content type and size of a
 * ContentStream, so a subclass only has to implement getStream().
 */
package com.taobao.vsearch.common.util;

/**
 * Holds the descriptive values of a ContentStream; subclasses supply the stream.
 */
public abstract class ContentStreamBase implements ContentStream {

    private String name;
    private String sourceInfo;
    private String contentType;
    /**
     * size is a Long so that it can stay null, the ContentStream sign for an unknown size, until a
     * subclass sets it.
     */
    private Long size;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSourceInfo() {
        return sourceInfo;
    }

    public void setSourceInfo(String sourceInfo) {
        this.sourceInfo = sourceInfo;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }
}
