/*
 * Groups the albums, questions, musics and sections of one recommendation result into four lists.
 */
package com.jalritec.model;

import com.jalritec.model.question.QuestionBean;

import java.util.List;

public class CommendBean {

    public List<AlbumBean> albums;
    public List<QuestionBean> questions;
    public List<MusicBean> musics;
    public List<SectionBean> datas;

}
