package com.drarara.xdi.elasticsearch.springdata.v9;

import org.springframework.data.annotation.Id;

/**
 * Base of every generated document class: holds the Elasticsearch id.
 */
public abstract class SpringDataDocumentModel {

  @Id
  private String id;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }
}
