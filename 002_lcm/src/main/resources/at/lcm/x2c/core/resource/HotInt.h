/**
 * @file
 * @brief Interface of the model code to the HOTINT simulation.
 *
 * The model code is built as a library that the simulation loads. Each simulation step
 * passes the values of the model inports and reads back the values of the model outports;
 * the order of the values is that of HotInt_GetInputName and HotInt_GetOutputName.
 */
#ifndef HOTINT_H
#define HOTINT_H

#ifdef __cplusplus
extern "C" {
#endif

#if defined(_WIN32)
#define HOTINT_EXPORT __declspec(dllexport)
#else
#define HOTINT_EXPORT
#endif

/** Initializes the model. */
HOTINT_EXPORT void HotInt_Init(void);

/**
 * Runs one model step.
 * @param inputs values of the model inports
 * @param outputs values of the model outports
 */
HOTINT_EXPORT void HotInt_Update(const double inputs[], double outputs[]);

/** @return number of model inports */
HOTINT_EXPORT int HotInt_GetNumberOfInputs(void);

/** @return number of model outports */
HOTINT_EXPORT int HotInt_GetNumberOfOutputs(void);

/** @return name of the model inport with the given index, NULL if there is none */
HOTINT_EXPORT const char* HotInt_GetInputName(int index);

/** @return name of the model outport with the given index, NULL if there is none */
HOTINT_EXPORT const char* HotInt_GetOutputName(int index);

/** @return model sample time in seconds */
HOTINT_EXPORT double HotInt_GetSampleTime(void);

#ifdef __cplusplus
}
#endif

#endif
