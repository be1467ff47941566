/*
 * Reads console lines until "exit" or "bye" in any letter case, printing each non-blank line's AES
 * encryption from EsSecretUtils.
 */
package com.calvizo.main;

import com.calvizo.utils.conn.EsSecretUtils;

import java.util.Scanner;

public class UtilMain {

	public static void main(String[] args) {
		Scanner scanner = null;
		try {
			scanner = new Scanner(System.in);
			while(true){
				System.out.println("请输入需要加密的字符串(exit/bye退出)，后回车：");
				// At end of input nextLine throws, which the catch below reports before the loop
				// ends.
				String line = scanner.nextLine();
				if("bye".equalsIgnoreCase(line)||"exit".equalsIgnoreCase(line)){
					break;
				}else{
					if(line!=null&&line.trim().length()!=0){
						System.out.println(EsSecretUtils.aesEncrypt(line));
					}
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(scanner!=null){
				scanner.close();
			}
		}
    }
}
