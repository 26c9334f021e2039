// Stand-in for AppLovin MAX's MaxReward: the reward handed to the listener (no members are used).
package com.applovin.mediation;

public interface MaxReward {
}
