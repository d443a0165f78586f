// Stand-in for the host platform, which is not available here: the show parameter of a base-data form.
package kd.bos.base;

import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends FormShowParameter {
}
