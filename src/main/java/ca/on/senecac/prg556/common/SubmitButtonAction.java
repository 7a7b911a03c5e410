package ca.on.senecac.prg556.common;

/**
 * Marks an enum whose constants name the submit buttons of a form.
 * A request parameter named after a constant, such as <i>save</i>
 * for SAVE, is passed to the control's setter for that enum.
 *
 * @see ca.on.senecac.prg556.common.ControlFilter
 */
public interface SubmitButtonAction {
}
