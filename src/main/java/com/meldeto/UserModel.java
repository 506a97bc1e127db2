package com.meldeto;

public class UserModel {
   public String userId,userName,fullName,thumbPath;
    /**
     * Argument order differs from the field order: userName, thumb path, fullName, userId.
     */
    public UserModel(String userName,String thumbPAth,String fullName,String userId)
    {
        this.thumbPath=thumbPAth;
        this.userName=userName;
        this.fullName=fullName;
        this.userId=userId;
    }
}
