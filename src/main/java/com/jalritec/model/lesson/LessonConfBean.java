/*
 * Plain data holder for lesson settings, with the limits kept as strings.
 */
package com.jalritec.model.lesson;

import java.util.List;

public class LessonConfBean {
    public List<String> difficultyTags;
    public String musicMax;
    public String priceMin;
    public String priceMax;
}
