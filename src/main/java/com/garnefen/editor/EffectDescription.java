/*
 * Pairs a PhotoFilter with at most one parameter, either a float or an int, depending on which
 * constructor is used. A parameter that was never given stays -1. Two descriptions are equal when
 * their filters are equal, their float parameters differ by no more than 0.000001 and their int
 * parameters match.
 */
package com.garnefen.editor;

import androidx.annotation.Nullable;

/**
 * Describes a photo filter together with its parameters.
 */
public class EffectDescription {

    private PhotoFilter photoFilter;
    /**
     * -1 marks an unset parameter, because each constructor fills at most one of the two.
     */
    private float floatParameter = -1;
    private int intParameter = -1;

    public EffectDescription(PhotoFilter photoFilter) {
        this.photoFilter = photoFilter;
    }

    public EffectDescription(PhotoFilter photoFilter, float floatParameter) {
        this.photoFilter = photoFilter;
        this.floatParameter = floatParameter;
    }

    public EffectDescription(PhotoFilter photoFilter, int intParameter) {
        this.photoFilter = photoFilter;
        this.intParameter = intParameter;
    }

    public PhotoFilter getEffectType() {
        return photoFilter;
    }

    public float getFloatParameter() {
        return floatParameter;
    }

    public int getIntParameter() {
        return intParameter;
    }

    @Override
    public String toString() {
        return "{" +
                photoFilter +
                " fParam=" + floatParameter +
                ", intParam=" + intParameter +
                '}';
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == null)
            return false;

        // isAssignableFrom lets a subclass instance count as equal to this class.
        if (!EffectDescription.class.isAssignableFrom(obj.getClass()))
            return false;

        EffectDescription other = (EffectDescription) obj;

        if (this.photoFilter == null ? other.photoFilter != null : !this.photoFilter.equals(other.photoFilter))
            return false;

        // For example, 0.5 and 0.5000005 differ by 0.0000005, which is within the tolerance, so
        // they count as equal.
        if (Math.abs(this.floatParameter - other.floatParameter) > 0.000001)
            return false;

        return this.intParameter == other.intParameter;
    }

    @Override
    public int hashCode() {
        // The float parameter is left out, because equals compares it within a tolerance.
        return 31 * (photoFilter == null ? 0 : photoFilter.hashCode()) + intParameter;
    }

}
