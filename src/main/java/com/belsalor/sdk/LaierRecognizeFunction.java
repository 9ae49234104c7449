/*
 * Detects note onsets in successive audio frames and names which of seven fixed pitches is
 * sounding by matching spectrum peaks against each pitch's harmonic series. Each soundingNote call
 * takes one frame of samples plus its FFT magnitudes, computes an energy-times-zero-crossing
 * feature, and keeps the last five values. The first five positive values set a noise threshold,
 * and no notes are returned until then. Louder frames count as an onset, which emits a note, or a
 * continuation, which within a short window may swap that note for another pitch that keeps
 * winning. State persists across calls, so frames must arrive in time order; clearData restores
 * the starting state.
 */
package com.belsalor.sdk;

import android.util.Log;

import java.util.ArrayList;

public class LaierRecognizeFunction {

    /**
     * Every caller of sharedInstance shares this one object, so all its detection state is common
     * to them.
     */
    private static LaierRecognizeFunction _sharedInstance = new LaierRecognizeFunction();

    public static LaierRecognizeFunction sharedInstance() {
        return _sharedInstance;
    }

    /*********************************************************************************************************************/

    private float lastSoundingTime = 0;//上次发音的时间
    /**
     * Compared with differences of the time_f values passed in; only continuation frames this
     * close to the last onset can confirm or correct its note.
     */
    private float SoundTimeInterval = 0.32f;//发音间隔判断
    private int lastNote = -1;//上次发的音符
    private int[] lastNotesAppear = new int[7];

    private float[] lastNoteConfidences = new float[7];//7个音平滑后的信心值
    private float[] lastOrigConfidences = new float[7];//上次原始的各音阶展幅信心值

    private float SoundingConfidenceRate = 2.0f;

    private int[] likeNumbers = new int[7];//时间满足判断条件的数目
    private float[] likeTimes = new float[7];//时间满足判断条件的时间
    private float[] likeConfidences = new float[7];//判断几个相邻较大的置信值 最大的一个置信值

    /**
     * A note confirmed on this many frames can no longer be replaced by a rival pitch; the check
     * is against the earlier note's count, not the rival's.
     */
    private int MinLikeNumber = 3;//根据最小的置信次数来判断


    private int[] allConfidences = new int[7];
    private float MinConfidence = 15.0f;//最小的置信值

    private int HarmonicOfMultiple = 10;//计算的谐波次数


    //基频
    private float[] StandardFrequencies = new float[]{
            293.665f, 329.629f, 391.995f, 440.000f, 493.883f, 587.330f, 659.255f
    };

    /**
     * Index-aligned with StandardFrequencies; the index 0..6 is the pitch index used by every
     * seven-element array here.
     */
    private int[] StandardMidiNotes = new int[]{
            62, 64, 67, 69, 71, 74, 76
    };

    //频率偏移量
    private float FrequencyErr = 0.05f;//5.0%


    private boolean sounding = false;//开始发音的标志
    private boolean sounded = false;//每次发音后 标记是否已经在处理

    private boolean recognizing = false;
    /**
     * Counts emitted onsets only, and serves as the divisor for the running mean in
     * lastSoundingEn.
     */
    private int soundCount = 0;//发音几次的数目  用于计算最新发音的平均值

    //短时平均过零率&短时平均能量
    private float[] EZs = new float[5];//对应前几帧的短时平均过零率与短时平均能量的乘积


    /**
     * Placeholder until calibration replaces it with the mean of five positive EZ values; the
     * threshold test only runs after that.
     */
    private float TH = 9999;//TH 噪声电平门 大于该特征值表明可能有有效的声音出现
    /**
     * A frame must exceed ALPA times the calibrated noise level, twice it with 2.0, to count as
     * sound.
     */
    private float ALPA = 2.0f;//（大于等于1）

    private float BETA = 0.1f;//相对上次实际发音平均能量的比例阈值
    /**
     * An onset needs EZ above OMEGA times the previous frame's EZ, e.g. previous 1000 means the
     * current frame must exceed 1500.
     */
    private float OMEGA = 1.5f;//EZ相对上一帧的增长倍数阈值

    private float MinEZ = 50.0f;

    /**
     * Set on an onset and kept while EZ keeps rising, so one rising swell yields at most one
     * onset.
     */
    private boolean isEzAscending = false;
    private float lastSoundingEn = 0;//上次实际发音的声音的平均能量

    private float MinFrequency = 50.0f;
    private float MaxFrequency = 1500.0f;



    /**
     * Expects buffer_int and fft_int to hold at least length values each. Returns a new list every
     * call, usually empty; a non-empty list holds one added note, or a removal of the previous
     * note followed by its replacement.
     */
    public ArrayList<MusicRecognizeNote> soundingNote(short[] buffer_int, int[] fft_int, int length, int NyquistMaxFreq, float time_f) {
        float[] buffer = new float[length];
        float[] fftData = new float[length];

        for (int i = 0; i < length; i++) {
            buffer[i] = buffer_int[i];
            fftData[i] = fft_int[i];
        }


        // Raw sum of squared samples, not a mean, so its scale grows with the frame length.
        float En = 0;
        for (int i = 0; i < length; i++) {
            En += buffer[i] * buffer[i];
        }

        // Each sign change between neighbours adds 2 and zero counts as positive, so samples 3,
        // -1, 0, -2 give Zn = 2 + 2 + 2 = 6.
        float Zn = 0;
        for (int i = 0; i < length - 1; i++) {
            float buffer1 = buffer[i];
            float buffer2 = buffer[i + 1];

            int sgn1 = 1;
            int sgn2 = 1;
            if (buffer1 < 0) sgn1 = -1;
            if (buffer2 < 0) sgn2 = -1;
            Zn += Math.abs(sgn2 - sgn1);
        }

        float EZ = En * Zn;


        // Shifts the five-frame history so EZs[0] is this frame and EZs[1] the previous one.
        for (int i = 4; i > 0; i--) {
            EZs[i] = EZs[i - 1];
        }
        EZs[0] = EZ;

        ArrayList<MusicRecognizeNote> notes;

        if (recognizing == false) {
            // Zero entries, including the initial zeros, delay calibration, so it takes at least
            // five calls and only finishes once five consecutive frames give a positive EZ.
            if (EZs[0] > 0 && EZs[1] > 0 && EZs[2] > 0 && EZs[3] > 0 && EZs[4] > 0) {
                TH = (EZs[0] + EZs[1] + EZs[2] + EZs[3] + EZs[4]) / 5;
                recognizing = true;
            }
            notes = new ArrayList<MusicRecognizeNote>();
            return notes;
        }


        float TH_now = ALPA * TH;//噪声电平门
        if (EZ > TH_now && EZ > MinEZ) {

            // With lastSoundingEn still 0, the energy test passes for any non-zero energy. The
            // mean folds in this frame: soundCount 2, mean 100 and En 400 give (200 + 400) / 3 =
            // 200.
            if ((EZ > (EZs[1] * OMEGA)) && !isEzAscending && (En > (lastSoundingEn * BETA))) {
                sounding = true;
                sounded = true;
                isEzAscending = true;
                lastSoundingEn = (lastSoundingEn * soundCount + En) / (soundCount + 1);

                Log.i("LaierRecognize", "------开始发音 EZ=" + EZ + ",preEZ=" + EZs[1] + ",lastSoundingEn=" + lastSoundingEn + ",time=" + time_f + ",TH_now=" + TH_now);
            } else {
                sounding = false;
                sounded = true;
                // A continuation only re-arms onset detection after EZ falls below the previous
                // frame's value.
                isEzAscending = (EZ > EZs[1]);

                Log.i("LaierRecognize", "------持续发音 EZ=" + EZ + ",preEZ=" + EZs[1] + ",lastSoundingEn=" + lastSoundingEn + ",time=" + time_f);

            }
        } else {
            // Silence clears the confirmation counts and smoothed confidences but keeps lastNote,
            // so later continuation frames fall through to the timeout branch.
            sounding = false;
            sounded = false;
            isEzAscending = false;

            for (int i = 0; i < 7; i++) {
                likeNumbers[i] = 0;//时间满足判断条件的数目
                likeTimes[i] = 0;//时间满足判断条件的时间
                likeConfidences[i] = 0;//判断几个相邻较大的置信值 最大的一个置信值

                lastNoteConfidences[i] = 0;
                lastOrigConfidences[i] = 0;
            }

            Log.i("LaierRecognize", "静音EZ=" + EZ + ",TH_now=" + TH_now);
        }


        if (sounded == true) {
            //计算峰值分布
            float[][] allPeakValues = new float[Math.max(length, 0)][2];
            int allPeakIndex = 0;

            // A peak is a bin above 1 that beats its left neighbour strictly and its right
            // neighbour or ties it; bins are scanned upward, so the list is sorted by frequency.
            for (int i = 1; i < length - 1; i++) {//data_fft[0] =dc

                float curFftValue = fftData[i];
                if (curFftValue > 1 && fftData[i - 1] < fftData[i] && fftData[i + 1] <= fftData[i]) {
                    float thisHZ = frequencyHerzValue(i, length, NyquistMaxFreq);

                    float peakLevel = (20 * (float) Math.log10(curFftValue));

                    allPeakValues[allPeakIndex][0] = thisHZ;
                    allPeakValues[allPeakIndex][1] = curFftValue;
                    allPeakIndex++;
                }
            }


            float minHzUnit = frequencyHerzValue(1, length, NyquistMaxFreq);

            String peakLog = new String("频率精度:" + minHzUnit + ",   ");
            for (int i = 0; i < allPeakIndex; i++) {
                float freq = allPeakValues[i][0];
                if (allPeakValues[i][1] > 0 && freq > 250) {
                    peakLog += (int) allPeakValues[i][0] + "hz=" + ((int) allPeakValues[i][1]) + "DB,";
                }
            }
            Log.i("LaierRecognize", "峰值分布" + peakLog);


            // First pass scores each pitch independently: every peak may count toward any pitch.
            float origConfidences[] = new float[7];
            float confidences[] = new float[7];
            float err = FrequencyErr;
            for (int m = 0; m < 7; m++) {
                int k = 0;//allPeakValues当前检测到的位置
                float fundamentalFre = StandardFrequencies[m];

                String harmonicLog = new String("谐波分布:" + m + ",   ");
                for (int i = 0; i <= HarmonicOfMultiple; i++) {

                    // For 440 Hz and err 0.05, window 0 is 418..462 Hz and window 1 is 858..924
                    // Hz; the min cap keeps a window at most one fundamental wide.
                    float minFre = (i + 1) * fundamentalFre - err * fundamentalFre;//波动
                    float maxFre = (i + 1) * fundamentalFre * (1 + err);
                    maxFre = Math.min(maxFre, minFre + fundamentalFre);//避免有交集

                    boolean finished = false;
                    boolean existed = false;
                    float maxPeakValue = 0;
                    int maxPeakIndex = -1;

                    // Cursor k is not reset between harmonics, so peaks skipped below one window
                    // are never revisited, and the first peak above a window ends its scan.
                    while (k < allPeakIndex && finished == false) {
                        float peakFre = allPeakValues[k][0];
                        float curFftValue = allPeakValues[k][1];

                        if (peakFre < minFre) {
                            k++;
                            continue;
                        }
                        if (peakFre >= minFre && peakFre <= maxFre) {
                            if (curFftValue > maxPeakValue) {
                                maxPeakValue = curFftValue;
                                maxPeakIndex = k;
                            }
                            k++;
                            existed = true;
                        } else {
                            finished = true;
                        }
                    }
                    // A pitch with no peak near its fundamental keeps a score of zero.
                    if (existed == false && i == 0) {//基频不存在则不继续处理
                        break;
                    }
                    // Later harmonic windows use the strongest measured fundamental peak instead
                    // of the nominal pitch.
                    if (maxPeakIndex >= 0 && i == 0) {
                        fundamentalFre = allPeakValues[maxPeakIndex][0];
                    }
                    if (maxPeakIndex >= 0) {

                        //基音权重大
                        float freq = allPeakValues[maxPeakIndex][0];
                        // For the fundamental, freq equals fundamentalFre, so the factor is |1 -
                        // 10| = 9 and a peak of 110 adds 10 * (110 / 11) * 9 = 900.
                        origConfidences[m] = origConfidences[m] + 10 * (maxPeakValue / (i + 10 + 1)) * (float) Math.abs((freq - HarmonicOfMultiple * fundamentalFre) / fundamentalFre);//加上频率偏差%权重

                        harmonicLog += (int) allPeakValues[maxPeakIndex][0] + "hz=" + ((int) maxPeakValue) + ", ";
                    }
                }
                Log.i("LaierRecognize", harmonicLog);
            }

            //排序
            int sorts[] = new int[]{0, 1, 2, 3, 4, 5, 6};
            // Bubble sort of pitch indexes into descending first-pass score; ties keep their
            // relative order.
            for (int i = 0; i < 6; i++) {
                for (int j = 6; j > i; j--) {
                    int nextIndex = sorts[j];
                    int preIndex = sorts[j - 1];
                    if (origConfidences[preIndex] < origConfidences[nextIndex]) {
                        sorts[j - 1] = nextIndex;
                        sorts[j] = preIndex;
                    }
                }
            }

            int[] usedPeakIndexes = new int[allPeakIndex];
            for (int i = 0; i < allPeakIndex; i++) {
                usedPeakIndexes[i] = 0;
            }

            // Second pass visits pitches strongest first, so a peak taken by a stronger pitch
            // cannot score again for a weaker one.
            for (int m = 0; m < 7; m++) {
                int i = sorts[m];
                // Scores are sorted, so every remaining pitch is also below 0.1.
                if (origConfidences[i] < 0.1) {
                    break;
                }

                int k = 0;//allPeakValues当前检测到的位置
                float fundamentalFre = StandardFrequencies[i];

                for (int j = 0; j <= HarmonicOfMultiple; j++) {

                    float minFre = (j + 1) * fundamentalFre - err * fundamentalFre;//波动
                    float maxFre = (j + 1) * fundamentalFre * (1 + err);
                    maxFre = Math.min(maxFre, minFre + fundamentalFre);//避免有交集

                    boolean finished = false;
                    boolean existed = false;

                    float maxPeakValue = 0;
                    int maxPeakIndex = -1;

                    while (k < allPeakIndex && finished == false) {
                        float peakFre = allPeakValues[k][0];
                        float curFftValue = allPeakValues[k][1];

                        if (peakFre < minFre) {
                            k++;
                            continue;
                        }
                        if (peakFre >= minFre && peakFre <= maxFre) {
                            if (curFftValue > maxPeakValue && usedPeakIndexes[k] == 0) {
                                maxPeakValue = curFftValue;
                                maxPeakIndex = k;
                            }
                            // Every peak inside a window is marked, not just the strongest, so all
                            // of them become unavailable to later pitches.
                            usedPeakIndexes[k] = 1;
                            k++;
                            existed = true;
                        } else {
                            finished = true;
                        }
                    }
                    if (existed == false && j == 0) {//基频不存在则不继续处理
                        break;
                    }
                    if (maxPeakIndex >= 0 && j == 0) {
                        fundamentalFre = allPeakValues[maxPeakIndex][0];
                    }
                    if (maxPeakIndex >= 0) {
                        float freq = allPeakValues[maxPeakIndex][0];

                        confidences[i] = confidences[i] + 10 * (maxPeakValue / (j + 10 + 1)) * (float) Math.abs((freq - HarmonicOfMultiple * fundamentalFre) / fundamentalFre);//加上频率偏差%权重
                    }
                }
            }

            float totalConfidence = confidences[0] + confidences[1] + confidences[2] + confidences[3] + confidences[4] + confidences[5] + confidences[6];

            // Strict greater-than keeps the lowest index on ties; if all scores are 0, resultIndex
            // stays -1 and nothing is reported.
            int resultIndex = -1;
            float maxValue = 0;
            for (int i = 0; i < 7; i++) {
                if (origConfidences[i] > maxValue) {
                    resultIndex = i;
                    maxValue = origConfidences[i];
                }

                // Exponential smoothing weighted 70% toward the current frame: old 10 and new 20
                // give 3 + 14 = 17.
                float smooth = lastNoteConfidences[i] * 0.3f + origConfidences[i] * 0.7f;//平滑信心值
                lastNoteConfidences[i] = smooth;
                lastOrigConfidences[i] = origConfidences[i];
            }

            Log.i("LaierRecognize", "(原始)多音估计置信度结果=" + resultIndex + ",SO=" + origConfidences[0] + ",LA=" + origConfidences[1] + ",do=" + origConfidences[2] + ",re=" + origConfidences[3] + ",mi=" + origConfidences[4] + ",so=" + origConfidences[5] + ",la=" + origConfidences[6]);


            notes = new ArrayList<MusicRecognizeNote>();
            if (resultIndex < 0) {
                return notes;
            }


            // On an onset the winning pitch is emitted immediately and becomes the candidate that
            // later frames vote on.
            if (sounding == true) {
                int laiNote = resultIndex;

                lastSoundingTime = time_f;
                for (int i = 0; i < 7; i++) {
                    likeNumbers[i] = 0;
                    likeTimes[i] = 0;
                    likeConfidences[i] = 0;//重新初始化判断权重
                }



                lastNote = laiNote;//记录上次的值下次再判断
                likeNumbers[laiNote] = 1;//次数为1
                likeTimes[laiNote] = time_f;
                likeConfidences[laiNote] = lastOrigConfidences[laiNote];//重新等于当前的值

                Log.i("LaierRecognize", "新增音符=" + laiNote + ",time=" + time_f);

                MusicRecognizeNote addNote = new MusicRecognizeNote();
                addNote.note = StandardMidiNotes[laiNote];
                addNote.time = time_f;
                addNote.removed = false;
                notes.add(addNote);

                soundCount++;

                return notes;
            } else {
                if (lastNote < 0) {
                    return notes;
                }

                // Voting is allowed only inside the interval after the onset and while its count
                // is non-zero, which silence or a timeout resets.
                if (time_f - lastSoundingTime < SoundTimeInterval && likeNumbers[lastNote] > 0) {
                    //需要持续经过几个音符才算真的置信是这个音阶
                    int likeNumber = likeNumbers[lastNote];
                    // Agreement raises the count and keeps the highest first-pass score seen for
                    // that note.
                    if (lastNote == resultIndex) {//预测出的音符与发的音符一致
                        likeNumbers[lastNote] = likeNumber + 1;
                        if (lastOrigConfidences[lastNote] > likeConfidences[lastNote]) {
                            maxValue = lastOrigConfidences[lastNote];
                            likeConfidences[lastNote] = maxValue;
                        }
                        maxValue = likeConfidences[lastNote];
                        Log.i("LaierRecognize", "置信度持续 lastNote=" + lastNote + ",likeNumber=" + likeNumbers[lastNote] + ",max=" + maxValue);
                        return notes;
                    }


                    // E.g. onset note 2 has count 1; a frame voting 4 sets count[4] to 1, no
                    // change; a second vote sets it to 2, above 1, so note 2 is replaced.
                    if (likeNumber < MinLikeNumber) {//认为还不稳定，继续判断
                        likeNumbers[resultIndex] = likeNumbers[resultIndex] + 1;

                        if (likeNumbers[lastNote] < likeNumbers[resultIndex]) {//新音符的次数超过上次音符则修正

                            MusicRecognizeNote removeNote = new MusicRecognizeNote();
                            removeNote.note = StandardMidiNotes[lastNote];
                            removeNote.time = lastSoundingTime;
                            removeNote.removed = true;
                            notes.add(removeNote);

                            MusicRecognizeNote addNote = new MusicRecognizeNote();
                            addNote.note = StandardMidiNotes[resultIndex];
                            // Both the removal and the replacement carry the original onset time,
                            // so the replacement takes the removed note's place.
                            addNote.time = lastSoundingTime;
                            addNote.removed = false;
                            notes.add(addNote);

                            likeNumbers[lastNote] = 0;//上次的重置
                            likeTimes[lastNote] = 0;
                            likeConfidences[lastNote] = 0;

                            lastNote = resultIndex;
                            Log.i("LaierRecognize", "修正音符 " + resultIndex + ",time=" + time_f);
                            return notes;
                        }
                        return notes;
                    }

                } else {
                    // Outside the interval, the counts are cleared once, so further continuation
                    // frames emit nothing.
                    if (likeNumbers[lastNote] > 0) {
                        for (int i = 0; i < 7; i++) {
                            likeNumbers[i] = 0;
                            likeTimes[i] = 0;
                            likeConfidences[i] = 0;//重新初始化判断权重
                        }
                        Log.i("LaierRecognize", "发音超时清空 " + lastNote);
                    }
                    return notes;
                }

            }
        }

        // Reached on silent frames and when a rival pitch wins after the earlier note already has
        // MinLikeNumber votes.
        notes = new ArrayList<MusicRecognizeNote>();
        return notes;
    }

    /**
     * Also sets recognizing to false, so the next five frames recalibrate the noise threshold from
     * scratch.
     */
    public void clearData() {
        lastSoundingTime = 0;//上次发音的时间
        lastNote = -1;
        for (int i = 0; i < 7; i++) {
            lastNotesAppear[i] = 0;
            lastNoteConfidences[i] = 0;
            lastOrigConfidences[i] = 0;
            likeNumbers[i] = 0;//时间满足判断条件的数目
            likeTimes[i] = 0;//时间满足判断条件的时间
            likeConfidences[i] = 0;//判断几个相邻较大的置信值 最大的一个置信值

            allConfidences[i] = 0;
        }


        sounding = false;
        sounded = false;
        recognizing = false;
        soundCount = 0;

        EZs[0] = 0;
        EZs[1] = 0;
        EZs[2] = 0;
        EZs[3] = 0;
        EZs[4] = 0;


        TH = 9999;

        isEzAscending = false;
        lastSoundingEn = 0;//上次实际发音的声音的平均能量
    }

    /**
     * Converts a bin index to Hz linearly: bin 10 of 512 with 22050 gives 10 / 512 * 22050 ≈ 430.7
     * Hz.
     */
    private float frequencyHerzValue(int frequencyIndex, int fftVectorSize, float NyquistFrequency) {
        return ((float) frequencyIndex) / ((float) fftVectorSize) * NyquistFrequency;
    }


    /**
     * Inverse of frequencyHerzValue, rounded down: 440 Hz with 512 bins and 22050 gives
     * floor(10.22) = 10.
     */
    private int freIndex(float freValue, int fftVectorSize, float NyquistFrequency) {
        return (int) Math.floor(freValue / NyquistFrequency * fftVectorSize);
    }
}
