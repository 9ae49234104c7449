/*
 * A list of rewards that can sum their coin counts.
 */
package com.jalritec.model;

import java.util.ArrayList;

/**
 * 打赏列表bean
 *
 */
public class RewardsBean extends ArrayList<RewardBean>{
    
    /**
     * 获取打赏的币数总和，无法解析的条目跳过
     * @return
     */
    public int getTotalRewardCoins(){
        
        int total = 0;
        // Unparsable coins are skipped: "5", "x" and null total 5. Elements themselves must be
        // non-null, as the coin read sits outside the try.
        for (int index = 0; index < size(); index++) {
            
            RewardBean rewardBean = get(index);
            
            String coin = rewardBean.coin;
            
            try {
                int value = Integer.valueOf(coin);
                
                total = total + value;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
      
        
        return total;
    }

}
