/*
 * Two bitwise CRC16 routines that use polynomial 0x1021, start value 0xFFFF, most significant bit
 * first and no final XOR. getCRC16 returns an int, while Get_CRC16 returns two bytes with the low
 * byte first.
 */
package com.vellelin.binocular.utils;

public class Crc16Util {


    public static int getCRC16(byte[] bytes)

    {

        int crc = 0x0000ffff  ;

        int polynomial = 0x1021   ;

        for (int index = 0  ; index < bytes. length  ; index++)

        {

            byte b = bytes[index]  ;

            for (int i = 0  ; i < 8  ; i++)

            {

                // Bits are fed from bit 7 down. The shifted int crc can grow past 16 bits, but
                // only bit 15 is tested and the final mask drops the rest.
                boolean bit = ((b   >> (7-i)  & 1)  == 1)  ;

                boolean c15 = ((crc >> 15    & 1) == 1)  ;

                crc <<= 1  ;

                if (c15 ^ bit)  crc ^= polynomial   ;

            }

        }

        crc &= 0xffff  ;

        return crc ;



    }



    /** 计算CRC16校验码
     *
     * @param buff 字节数组
     * @return 校验码 低字节在前
     * */

    public static byte[] Get_CRC16(byte[] buff) {

        short byteindex = 0;

        short bitindex = 0;

        byte[] sb = new byte[2];


        short crc = -1; // initial value   .......1111 1111 1111 1111





        short tempresults = 0; // bit we are operating on    ......0000 0000 0000 0001



        for(byteindex = 0; byteindex < buff.length; byteindex++ ){
            byte placeholder = buff[byteindex];// 1011 0110 ...

            for(bitindex = 0; bitindex <= 7; bitindex++ ){

                // Both right shifts are arithmetic on sign-extended values and give 0 or -1, so
                // the XOR is nonzero exactly when the crc top bit and the data top bit differ.
                tempresults = (short) ((crc >> 15) ^ (placeholder >> 7));

                crc = (short) (crc<<1);

                if(tempresults != 0){

                    crc = (short) (crc ^ 0x1021);

                }

                // Shifting left moves the next data bit into bit 7 for the following round.
                placeholder = (byte) (placeholder<<1);

            }

        }

        sb[0]=(byte) (crc&0xff);
        sb[1]=(byte) ((crc>>8)&0xff);
        return sb ;

    }

}
