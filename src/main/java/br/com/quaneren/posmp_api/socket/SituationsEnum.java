/*
 * Maps three situation constants to the numeric codes 1, 2 and 3.
 */
package br.com.quaneren.posmp_api.socket;

@Deprecated
public enum SituationsEnum
{

    INT(1),
    DEM(2),
    ATV(3);

    private final int cdSituation;

    SituationsEnum(int cdSituation)
    {
        this.cdSituation = cdSituation;
    }

}
