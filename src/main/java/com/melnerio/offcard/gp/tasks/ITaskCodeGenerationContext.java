package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.GpCardType;
import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.ota.OtaParameters;
import com.melnerio.offcard.gp.keysets.OtaKeySet;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.ICodeGenerationContext;

/**
 * Code generation context of a task sequence: each task adds its code by
 * {@link ITask#toSourceCode(ITaskCodeGenerationContext)}; the context tracks the channel, the
 * selected card component and the OTA session the generated code works with.
 * Template: {@link JavaTaskCodeGenerationContext}.
 */
public interface ITaskCodeGenerationContext extends ICodeGenerationContext
{
	/**
	 * Adds the code of a task and advances the task number.
	 */
	void addTaskCode(String code);

	/**
	 * Adds a warning line (a comment) to the task code and counts it.
	 */
	void addWarning(String warning);

	/**
	 * Logs the task and checks that the channel is open and a component of at least the
	 * given type is selected (null: only the channel is checked).
	 * @return true if the task's code can be generated.
	 */
	boolean checkState(ICardComponent.Type minimumType, ITask logTask);

	/**
	 * Marks the channel as closed.
	 */
	void closeChannel();

	/**
	 * Marks the OTA session as closed.
	 */
	void closeOtaSession();

	/**
	 * @return the variable name of the selected card component, or null.
	 */
	String getApplet();

	/**
	 * @return the variable name of the channel, or null if it is closed.
	 */
	String getChannel();

	/**
	 * @return the number of the next task.
	 */
	int getTaskNumber();

	/**
	 * Adds a comment line naming the task.
	 */
	void logTask(String comment, ITask task);

	/**
	 * Emits the code that opens an OTA session with the key set and parameters.
	 * @return false if the code could not be generated.
	 */
	boolean openOtaSession(OtaKeySet keys, OtaParameters parameters);

	/**
	 * Records a card reset: nothing is selected afterwards.
	 */
	void resetCard();

	/**
	 * Records the selection of the card component.
	 */
	void select(Aid aid, ICardComponent.Type type);

	/**
	 * Records the card type the generated code works with.
	 */
	void setCardType(GpCardType cardType);
}
