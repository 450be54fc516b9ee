package com.dalberex.security.nae;

import javax.crypto.spec.IvParameterSpec;

/**
 * This object holds the information to specify a database column id
 * for encrypting values in the database using the corresponding
 * column ID from the database.
 * 
 *
 */
public class NAEIvAndDbColumnIdParameterSpec extends NAEIvParameterSpec {
  /**
   * Never null: a null id passed in keeps this empty default.
   */
  String dbColumnId = "";

  /**
   * The IV comes from ivParameterSpec. dbColumnId may be null.
   */
  public NAEIvAndDbColumnIdParameterSpec(IvParameterSpec ivParameterSpec,
                                    String dbColumnId) {
    super(ivParameterSpec);
    
    if(dbColumnId!=null){
      this.dbColumnId = dbColumnId;
    }
  }

  /**
   * Helper method that sets the IV to the empty array.
   * @param dbColumnId the database column id; null keeps the default empty id
   */
  public NAEIvAndDbColumnIdParameterSpec(String dbColumnId) {
    this(new IvParameterSpec(new byte[0]),dbColumnId);
  }

  public String getDbColumnId(){
    return dbColumnId;
  }
}
