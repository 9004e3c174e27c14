// Stand-in for the platform's kd.bos.entity.validate.ErrorLevel: how serious an operation message is.
package kd.bos.entity.validate;

public enum ErrorLevel {
    FatalError, Error, Warning
}
