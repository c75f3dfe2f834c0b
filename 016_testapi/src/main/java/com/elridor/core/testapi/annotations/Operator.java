package com.elridor.core.testapi.annotations;

/**
 * Comparison operators applied to label text
 */
public enum Operator
{
    /**
     * The lower-case, hyphenated ids are what getTypeFromId matches against.
     */
    Ignore("ignore"),
    Equals("equals"),
    Contains("contains"),
    StartsWith("starts-with"),
    EndsWith("ends-with");

    private String operator;

    Operator(String operator)
    {
        this.operator = operator;

    }

    public String getOperator()
    {
        return operator;
    }

    /**
     * Retrieves the operator represented by the given string
     *
     * @param operator
     *            the operator id (exact case)
     * @return the identified operator, or null if none matches
     */
    public static Operator getTypeFromId(String operator)
    {
        // Null or blank ids return null. Other ids are matched exactly and are not trimmed, so
        // "Equals" or " equals" also give null.
        if (operator != null && !operator.trim().isEmpty())
        {
            for (Operator type : values())
            {
                if (type.getOperator().equals(operator))
                {
                    return type;
                }
            }

            return null;
        }

        return null;
    }
}
