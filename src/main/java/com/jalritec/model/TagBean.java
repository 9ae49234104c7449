/*
 * Plain id and name pair, separate from SectionBean's nested TagBean.
 */
package com.jalritec.model;

public class TagBean {

    public String id;

    public String name;

}
