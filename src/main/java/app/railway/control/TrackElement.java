/*
 * StateHolder whose mappings, feedbacks, speed type, turnout type, length limits and block states
 * are read and replaced through paired getters and setters.
 */
package app.railway.control;

public interface TrackElement extends StateHolder {
	Mappings getMappings();
	FeedbackSet2 getFeedbacks();
	SpeedType2 getSpeedType();
	TurnoutType getTurnoutType();
	void setMappings(Mappings mapping);
	void setBlockStates(BlockStateSet blockStates);
	void setFeedbacks(FeedbackSet2 feedbackNodes);
	void setLength(LengthLimits length);
	void setSpeedType(SpeedType2 speedType);
	void setTurnoutType(TurnoutType tt);
	LengthLimits getLength();
	BlockStateSet getBlockStates();
}
