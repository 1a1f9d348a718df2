/*
 * A membrane particle of type A or B at a random position in Main's square. The constructor itself
 * places the particle at least 2*Main.Rm from every existing one and adds it to Main.particleList,
 * and Main.simulate reads and writes the pairing fields.
 */
package org.lorlaTo.TU_Eindhoven;

import java.util.Random;

public class Particle {
	public enum particleType{
		A, B
	};
	private transient double x, y;		//Coords
    /**
     * Pairing state owned by Main.simulate: in-plane distance to the partner, whether paired, and
     * the partner itself.
     */
    transient double distance = 0;
    transient boolean BRET = false;
    transient Particle BRETPartner = null;
    private particleType type;
	
	/**
	 * Up to 1,000,000 random positions are tried, and the first draw is kept only when the list is
	 * empty; if every try fails, the program ends with status 1.
	 */
	Particle(particleType type) {										//Particle initialization
		this.type = type;
        Random r = new Random();
		x = r.nextDouble() * Main.fieldSize; // Select random coordinates X, Y
		y = r.nextDouble() * Main.fieldSize;
		if (Main.particleList.isEmpty()) {
			Main.particleList.add(this);
		} else {
			boolean error = true;
			for (int i = 0; i < 1000000; i++) {
				error = false;
				x = r.nextDouble() * Main.fieldSize;
				y = r.nextDouble() * Main.fieldSize;
				for (Particle A : Main.particleList) {
					double distance = Main.distance(x, A.getX(), y, A.getY());
					if (distance < Main.Rm * 2) {  //is the particle on same location as other particles?
						error = true;
						break;
					}
				}
				if (!error) {
					Main.particleList.add(this);
					break;
				}
			}
			if (error) {
				System.out.println("Cannot place all molecules!");
				System.exit(1);
			}
		}
	}

    void setPosition(double x, double y) {
        this.x = x;
        this.y = y;
    }

	double getX() {
		return x;
	}

	double getY() {
		return y;
	}

	particleType getType(){
		return type;
	}
}
