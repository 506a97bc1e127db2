/*
 * Holds four user strings; the constructor takes them in the order userName, thumbPath, fullName,
 * userId.
 */
package com.meldeto;

public class UserModel {
   public String userId,userName,fullName,thumbPath;
    public UserModel(String userName,String thumbPath,String fullName,String userId)
    {
        this.thumbPath=thumbPath;
        this.userName=userName;
        this.fullName=fullName;
        this.userId=userId;
    }
}
