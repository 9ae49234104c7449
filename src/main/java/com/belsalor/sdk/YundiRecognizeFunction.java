/*
 * Detects the onset of plucked notes in a stream of audio frames and picks which of seven fixed
 * pitches sounded. Each soundingNote call takes one frame's samples and FFT magnitudes. It gates
 * the frame on energy times zero-crossing count, against a threshold learned from the first five
 * frames. It then scores each pitch by matching its harmonic series to spectral peaks. Onset flags
 * and pitch history are kept in fields of one shared instance, so frames must arrive in time
 * order, and clearData must run before a new stream.
 */
package com.belsalor.sdk;

import android.util.Log;

import java.util.ArrayList;

public class YundiRecognizeFunction {
	private static YundiRecognizeFunction _sharedInstance = new YundiRecognizeFunction();
	public static YundiRecognizeFunction sharedInstance(){
		return _sharedInstance;
	}
	
	private float lastSoundingTime = 0f;				//上一个音发生的时间
	private float SoundTimeInterval = 0.32f;			//发音间隔
	private int   lastNoteNumber = -1;					//上一个通过频谱分析判定的发音
	private int[] lastNotesAppear = {0,0,0,0,0,0,0};	//最近发音中该音出现的次数
	private float[] lastNoteConfidences={0,0,0,0,0,0,0};		//上一发音的置信度
	private float[] lastOrigConfidences={0,0,0,0,0,0,0};		//上一发音的原始置信度
	private float SoundingConfidenceRate = 2.0f;		//前后两次发音置信度差距达到多少才能触发发音事件
	
	private int[]   likeNumbers = {0,0,0,0,0,0,0};		//相似音的出现次数
	private float[]	likeTimes = {0f,0f,0f,0f,0f,0f,0f};	//相似音在几个位置出现过
	private float[]	likeConfidences = {0,0,0,0,0,0,0};	//相似音的累积置信度
	private int     MinLikeNumber = 3;					//出现几次以上的相似音有效
	private int[] allConfidences = {0,0,0,0,0,0,0};		//各音的累积置信度
	private float	MinConfidence = 15.0f;  //最低的置信度得分
	private int HarmonicOfMultiple = 10; //每个基音检查的谐波个数
	/**
	 * Index i here, in StandardMidiNotes and in every seven-slot array refers to the same pitch;
	 * index 3 at 864 Hz is reported as MIDI 81.
	 */
	private float[] StandardFrequencies = 				//最基准的钢琴音频率
		{576.651f, 647.269f, 769.737f, 864.000f,
		 969.808f, 1153.302f,1294.547f};
	private int[] StandardMidiNotes = {74,76,79,81,83,86,88};//对应的midi音符编号
	private float FrequencyErr = 0.059f;				//音符频率的容错范围
	
	private boolean sounding = false;					//当前帧是否是有效的发音
	private boolean sounded = false;					//当前帧之前是否曾发生发音
	private boolean	recognizing = false;				//正在进行峰值识别
	private int		soundCount = 0;						//有效发音的次数
	/**
	 * Newest frame sits at index 0; all five must be positive before TH is learned, so the zeros
	 * left by clearData restart the warm-up.
	 */
	private float[] EZs = new float[5];					//近5帧的能量与过零率之积
	/**
	 * Placeholder until warm-up sets it to the mean of five EZ values; frames are then gated at
	 * ALPA times it, so a mean of 400 gives a gate of 800.
	 */
	private float   TH = 9999.0f;						//判断有效发音的阈值
	private float   ALPA = 2.0f;						//算法比例系数
	private float   BETA = 0.1f;						//算法比例系数
	private float   OMEGA = 1.5f;						//算法比例系数
	private float   MinEZ = 50.0f;						//最小EZ
	private boolean isEzAscending = false;				//是否EZs在上升
	/**
	 * Running mean of onset energy, weighted by soundCount, which only grows when a note is
	 * returned.
	 */
	private float   lastSoundingEn = 0.0f;				//有效发音的平均能量
	private float MinFrequency = 50.0f;					//最小有效频率
	private float MaxFrequency = 1500.0f;				//最大有效频率
	
	/**
	 * Returns at most one note: an empty list during warm-up, silence, a repeat or an unclear
	 * frame. Both arrays need at least length values, and fft_int is read as length bins spread
	 * from 0 to NyquistMaxFreq.
	 */
	public ArrayList<MusicRecognizeNote> soundingNote(short[] buffer_int,//输入
													  int[] fft_int,//fft转换
													  int length,
													  int NyquistMaxFreq,
													  float time_f)//时间
	{
		float buffer[] = new float[length];
		float[] fftData = new float[length];
		for(int i=0;i<length;i++){
			buffer[i] = (float)buffer_int[i];
			fftData[i] = (float)fft_int[i];
		}
		//计算能量强度
		float En = 0.0f;
		for(int i=0;i<length;i++)
		{
			En += buffer[i] * buffer[i];
		}
		
		//计算短时过零率
		float Zn = 0.0f;
		// Zero counts as positive and each sign change adds 2, so samples 3, -2, 4 give Zn = 4.
		for(int i=0;i<length-1;i++)
		{
			float buffer1 = buffer[i];
			float buffer2 = buffer[i+1];
			int sgn1 = 1;
			int sgn2 = 1;
			if(buffer1<0){
				sgn1 = -1;
			}
			if(buffer2<0){
				sgn2 = -1;
			}
			Zn += Math.abs(sgn2-sgn1);
		}
		
		//短时过零率识别算法
		float EZ = En * Zn;		
		for(int i=4;i>0;i--){
			EZs[i] = EZs[i-1];
		}
		EZs[0] = EZ;		
		// Only collects history until five positive EZ values exist; even the frame that sets TH
		// returns nothing.
		if(!recognizing){
			if(EZs[0] > 0 && EZs[1]>0 && EZs[2] > 0 && EZs[3] > 0 && EZs[4] > 0){
				TH = (EZs[0]+EZs[1]+EZs[2]+EZs[3]+EZs[4])/5;
				recognizing = true;
			}
			return new ArrayList<MusicRecognizeNote>();
		}
		
		//确定当前是否是有效的发音
		float TH_now = ALPA * TH;					//动态阈值
		if(EZ> TH_now && EZ>MinEZ)
		{
			// An onset needs EZ above OMEGA times the previous frame and energy above BETA of the
			// mean; isEzAscending then blocks a second onset within the same swell.
			if(EZ > EZs[1] * OMEGA && !isEzAscending && En > lastSoundingEn * BETA){
				sounding = true;
				sounded = true;						//当前正在发音，或者已经发音
				isEzAscending = true;				//EZ正在上升
				lastSoundingEn=(lastSoundingEn * soundCount + En)/(soundCount + 1);//新的平均能量
			}else{
				sounding = false;
				sounded = true;
				isEzAscending = EZ > EZs[1];
			}
		}else{
			// Below the gate all pitch memory is cleared, so the same note can be reported again
			// after a quiet frame.
			sounding = false;
			sounded = false;
			isEzAscending = false;
			lastNoteNumber = -1;				//当前没有发音
			for(int i = 0; i< 7;i++){
				likeNumbers[i] = 0;
				likeTimes[i] = 0f;
				likeConfidences[i]=0f;
				lastNoteConfidences[i]=0f;
				lastOrigConfidences[i]=0f;
			}
		}
		
		
		if(sounded)
		{
			//开始声音的识别
			
			//寻峰
			float[][] allPeakValues = new float[Math.max(length, 0)][2];
			int allPeakIndex = 0;	
			float min_value = 1.0f;
			for(int i = 1;i<length -1;i++)
			{
				int hzIndex = i;
				float fftvalue = fftData[hzIndex];
				if(fftvalue > min_value)
				{
					float value_p = fftData[hzIndex-1];
					float value_n = fftData[hzIndex+1];
					
					// Strict on the left, lenient on the right, so a flat two-bin top counts only
					// its first bin.
					if(value_p < fftvalue && value_n <= fftvalue)
					{
						float thisHZ = frequencyHerzValue(hzIndex, length, NyquistMaxFreq);
						allPeakValues[allPeakIndex][0] = thisHZ;
						allPeakValues[allPeakIndex][1] = fftvalue;
						allPeakIndex++;
					}
				}
			}
			
			float minHzUnit = frequencyHerzValue(1, length, NyquistMaxFreq);
			String peakLog = new String("频率精度:"+minHzUnit+",   ");
			for(int i = 0;i<allPeakIndex;i++){
				float freq	  = allPeakValues[i][0];
				if(allPeakValues[i][1] > 0 && freq>500){
					peakLog += ""+(int)allPeakValues[i][0]+"hz="+(int)allPeakValues[i][1]+",";
				}
			}
			Log.i("YundiRecognize", "峰值分布"+peakLog);
			
			//从各个标准音按频率去找峰值
			float []origConfidences = new float[7];		//原始置信度
			float []confidences = new float[7];			//置信度
			float err = 0.05f;							//峰值容差
			for(int i = 0;i <7;i++){
				int firstPeakIndex = 0;					//记录上次找到的分布峰
				float fundamentalFre = StandardFrequencies[i];	//标准基频
				String harmonicLog = new String("谐波分布:"+i+",   ");
				for(int j = 0;j<=HarmonicOfMultiple;j++){
					
					// The window runs from 5% of the fundamental below harmonic j+1 to 5% of that
					// harmonic above. For 864 Hz at j=1 it spans 1684.8 to 1814.4 Hz, and for j up
					// to 10 the min never picks its second term.
					float minFre = (j+1)*fundamentalFre-err*fundamentalFre;
					float maxFre = Math.min((j+1)*fundamentalFre*(1+err), minFre+fundamentalFre);
					boolean cannotFindPeak = true;
					boolean overPeak = false;
					float maxPeakValue = 0;
					int maxPeakIndex=-1;
					while(firstPeakIndex < allPeakIndex && !overPeak){
						float thisFrequency = allPeakValues[firstPeakIndex][0];		//频率
						float thisPeakValue = allPeakValues[firstPeakIndex][1];
						
						if(thisFrequency < minFre)
						{
							firstPeakIndex++;
						}else if(thisFrequency>=minFre && thisFrequency <= maxFre)
						{
							cannotFindPeak = false;
							if(thisPeakValue > maxPeakValue)
							{
								maxPeakValue = thisPeakValue;					//记录范围内的最大峰值
								maxPeakIndex = firstPeakIndex;
							}
							firstPeakIndex++;
						}else{
							overPeak = true;
						}
					}
					if(cannotFindPeak && j == 0){//基础频率找不到时，直接扔掉后面的分布
						break;
					}
					// Later windows are then built on the measured fundamental peak rather than
					// the nominal frequency.
					if(maxPeakIndex >=0 && j==0){
						fundamentalFre = allPeakValues[maxPeakIndex][0];		//调整标准频率
					}
					if(maxPeakIndex >=0){
						float foundFre  = allPeakValues[maxPeakIndex][0];		//频率
						// A fundamental found at f scores 9 times its peak (|f-10f|/f); a second
						// harmonic near 2f adds about 0.8 times its peak.
						origConfidences[i] += maxPeakValue/(Math.pow(10, j)) * Math.abs((foundFre-HarmonicOfMultiple*fundamentalFre)/fundamentalFre);//高次谐波按10的幂衰减权重
						harmonicLog += ""+(int)allPeakValues[maxPeakIndex][0]+"hz="+(int)maxPeakValue+", ";
					}
				}
				Log.i("YundiRecognize", harmonicLog);
			}
			//按原始置信度从高到低排列
			int[]  sorts = {0,1,2,3,4,5,6};
			for(int i = 0;i<6;i++){
				for(int j=6;j>i;j--){
					int nextIdx = sorts[j];
					int preIdx = sorts[j-1];
					if(origConfidences[preIdx] < origConfidences[nextIdx]){
						sorts[j-1] = nextIdx;
						sorts[j] = preIdx;
					}
				}
			}
			
			int []usePeaks = new int[allPeakIndex];//峰值使用标记位，保证一个峰值只被一个音使用
			for(int i = 0;i<allPeakIndex;i++){
				usePeaks[i] = 0;
			}
			
			// Stops at the first pitch under 0.1, since every later one ranks lower.
			for(int index = 0;index<7;index++){
				int i = sorts[index];
				if(origConfidences[i] < 0.1){
					break;
				}
				int firstPeakIndex = 0;					//记录上次找到的分布峰
				float fundamentalFre = StandardFrequencies[i];	//标准基频
				for(int j = 0;j<=HarmonicOfMultiple;j++){
					
					float minFre = (j+1)*fundamentalFre-err*fundamentalFre;
					float maxFre = Math.min((j+1)*fundamentalFre*(1+err), minFre+fundamentalFre);
					boolean cannotFindPeak = true;
					boolean overPeak = false;
					float maxPeakValue = 0;
					int maxPeakIndex=-1;
					while(firstPeakIndex < allPeakIndex && !overPeak){
						float thisFrequency = allPeakValues[firstPeakIndex][0];		//频率
						float thisPeakValue = allPeakValues[firstPeakIndex][1];
						
						if(thisFrequency < minFre)
						{
							firstPeakIndex++;
						}else if(thisFrequency>=minFre && thisFrequency <= maxFre)
						{
							cannotFindPeak = false;
							if(thisPeakValue > maxPeakValue && usePeaks[firstPeakIndex] == 0){
								maxPeakValue = thisPeakValue;					//记录范围内未被使用的最大峰值
								maxPeakIndex = firstPeakIndex;
							}
							// Every peak inside a window is marked, even if not chosen, so
							// lower-ranked pitches cannot take any peak in these windows.
							usePeaks[firstPeakIndex] = 1;
							firstPeakIndex++;
						}else{
							overPeak = true;
						}
					}
					if(cannotFindPeak && j == 0){//基础频率找不到时，直接扔掉后面的分布
						break;
					}
					if(maxPeakIndex >=0 && j==0){
						fundamentalFre = allPeakValues[maxPeakIndex][0];		//调整标准频率
					}
					if(maxPeakIndex >=0){
						float foundFre  = allPeakValues[maxPeakIndex][0];		//频率
						confidences[i] += maxPeakValue/(Math.pow(10, j)) * Math.abs((foundFre-HarmonicOfMultiple*fundamentalFre)/fundamentalFre);//高次谐波按10的幂衰减权重
					}
				}
			}
			
			//取置信度最高的音
			int resultIndex = -1;			//置信度最高的音的下标
			float maxValue   = 0.0f;
			float total 	= confidences[0] + 
							  confidences[1] +
							  confidences[2] +
							  confidences[3] +
							  confidences[4] +
							  confidences[5] +
							  confidences[6];
			// Strict comparison keeps the lowest index on ties and leaves -1 when all scores are
			// zero.
			for(int i =0;i<7;i++){
				if(confidences[i] > maxValue){
					resultIndex = i;
					maxValue = confidences[i];
				}
				float smooth = lastNoteConfidences[i] * 0.3f + origConfidences[i]*0.7f;
				lastNoteConfidences[i] = smooth;
				lastOrigConfidences[i] = origConfidences[i];
			}
			Log.i("YundiRecognize","(原始)多音估计置信度结果="+resultIndex+",SO="+origConfidences[0]+",LA="+origConfidences[1]+",do="+origConfidences[2]+",re="+origConfidences[3]+",mi="+origConfidences[4]+",so="+origConfidences[5]+",la="+origConfidences[6]);
			
			// Scores 6 and 4 give 0.6 and pass, while 5, 3, 3 give about 0.45 and fail. A zero
			// total yields NaN, but resultIndex is already -1 then.
			float percent = maxValue / total;
			Log.i("YundiRecognize","置信度占比"+percent);
			if(percent< 0.5){//占比太小，无法辨认
				resultIndex = -1;
			}
			
			ArrayList<MusicRecognizeNote> list = new ArrayList<MusicRecognizeNote>();			
			if(resultIndex>=0)
			{
				//与上一个音不同时才输出新音
				if(resultIndex != lastNoteNumber)
				{	
					int laiNote = resultIndex ;
					
					lastNoteNumber = laiNote;
					lastSoundingTime = time_f;
					MusicRecognizeNote addNote = new MusicRecognizeNote();
					addNote.note =  StandardMidiNotes[laiNote];
					addNote.time = time_f;
					addNote.removed = false;
					list.add(addNote);
					soundCount ++;
				}
				return list;
			}else{
				lastNoteNumber = -1;
				return list;
			}
		}
		else
		{
			return new ArrayList<MusicRecognizeNote>();
		}		
	}
	
	/**
	 * Clears recognizing, history and TH, so the next frames only relearn the threshold; tuning
	 * values stay as they are.
	 */
	public void clearData(){
		lastSoundingTime = 0f;
		lastNoteNumber = -1;
		for(int i=0;i<7;i++){
			lastNotesAppear[i] = 0;
			lastNoteConfidences[i]=0f;
			lastOrigConfidences[i]=0f;
			likeNumbers[i] = 0;
			likeTimes[i] = 0f;
			likeConfidences[i]=0f;
			allConfidences[i]=0;
		}
		sounding = false;
		sounded  = false;
		recognizing = false;
		soundCount = 0;
		EZs[0]=0f;
		EZs[1]=0f;
		EZs[2]=0f;
		EZs[3]=0f;
		EZs[4]=0f;
		TH = 9999.0f;
		isEzAscending=false;
		lastSoundingEn=0f;
	}
	
	//根据频率下标求频率值
	private float frequencyHerzValue(int frequencyIndex,int fftVectorSize,float NyquistFrequency)
	{
		// Bin 1 of 1024 at 22050 Hz is about 21.5 Hz, which soundingNote logs as the frequency
		// resolution.
		return (float)frequencyIndex/fftVectorSize*NyquistFrequency;
	}
	
	private int freIndex(float freValue,int fftVectorSize,float NyquistFrequency)
	{
		// Inverse of frequencyHerzValue, rounded down: 864 Hz with 1024 bins and 22050 Hz gives
		// 40.12, so 40.
		return (int)Math.floor(freValue/NyquistFrequency*fftVectorSize);
	}
}
